/*
 * Message subclass whose constructor sets only the code.
 */
package app.activity;

public final class WhatMessage extends Message
{
    public WhatMessage(int what)
    {
		this.what = what;
    }
}
