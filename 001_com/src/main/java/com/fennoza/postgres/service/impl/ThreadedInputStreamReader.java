/*
 * Reads a whole InputStream into a String on its own thread, which the constructor starts. On
 * IOException the data becomes an error text holding the message instead. Callers should join
 * before getData.
 */
package com.fennoza.postgres.service.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ThreadedInputStreamReader extends Thread {
    
    private final InputStream input;
    private String data = "";
    
    public ThreadedInputStreamReader(InputStream input) {
        this.input = input;
        start();
    }
    
    @Override
    public void run() {
        try {
            this.data = IOUtils.toString(input);
        } catch (IOException e) {
            this.data = "Error reading input:\n" + e.getMessage();
        }
    }
    
    public String getData() {
        return data;
    }

}
