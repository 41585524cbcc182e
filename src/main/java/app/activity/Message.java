/*
 * Carries a code, two numeric arguments and an optional object, with value equality over all four
 * fields; clone copies them shallowly, so obj is shared with the copy.
 */
package app.activity;

public class Message implements Cloneable
{
    public int arg1;
    public long arg2;
    public Object obj;
    public int what;
	
    public Object clone()
        throws CloneNotSupportedException
    {
        Message copy = (Message)super.clone();
        copy.what = this.what;
        copy.obj = this.obj;
        copy.arg1 = this.arg1;
        copy.arg2 = this.arg2;
        return copy;
    }
	
    /**
     * Needs the exact same runtime class, so a WhatMessage never equals a plain Message; two null
     * objs count as equal.
     */
    public boolean equals(Object other)
    {
		if (other == null)
			return false;
		if (getClass() == other.getClass())
		{
			Message message = (Message)other;
			if ((this.what == message.what) && (this.arg1 == message.arg1) && (this.arg2 == message.arg2))
			{
				if ((this.obj != null) && (message.obj != null))
					return this.obj.equals(message.obj);
				return (this.obj == null) && (message.obj == null);
			}
		}
		return false;
    }
	
    public int hashCode()
    {
        // Hashes the same four fields equals compares.
        return java.util.Objects.hash(this.what, this.arg1, this.arg2, this.obj);
    }
	
    public String toString()
    {
        return String.format("%s,what=%d,obj=%s,arg1=%d,arg2=%d", getClass().getSimpleName(), this.what, this.obj != null ? this.obj.toString() : "null", this.arg1, this.arg2);
    }
}
