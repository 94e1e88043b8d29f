/*
 * Gives both listener callbacks empty bodies, so neither does anything.
 */
package com.galvonex.tlcsl.screenrecordlib;

final class NoOpListener implements com.a.b.e {
    @Override
    public void a(com.a.b.d croutonView) {

    }

    @Override
    public void b(com.a.b.d croutonView) {

    }
}
