package com.fennoza.server;

/*synthetic*/ class BootstrapDatabase$1 {
}
