/*
 * Adds each reported sent or received size to the owning controller's m_data_written or
 * m_data_read counter through getAndAdd, discarding the previous value it returns.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.DataCounter;

class ControllerDataCounter implements DataCounter {

    final Controller controller;

    ControllerDataCounter(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void dataSent(long size) {
        this.controller.m_data_written.getAndAdd(size);
    }

    @Override
    public void dataReceived(long size) {
        this.controller.m_data_read.getAndAdd(size);
    }
}
