package app.activity;

/**
 * Plain message value with an id (what), two numeric arguments and an optional payload.
 */
public class Message implements Cloneable
{
    public int arg1;
    public long arg2;
    public Object obj;
    public int what;
	
    public Object clone()
        throws CloneNotSupportedException
    {
        Message localMessage = (Message)super.clone();
        localMessage.what = this.what;
        localMessage.obj = this.obj;
        localMessage.arg1 = this.arg1;
        localMessage.arg2 = this.arg2;
        return localMessage;
    }
	
    /**
     * Equal when what, arg1 and arg2 match and both payloads are null, or both are non-null and
     * equal. A subclass never equals its parent type.
     */
    public boolean equals(Object paramObject)
    {
		if (paramObject == null)
			return false;
		if (getClass() == paramObject.getClass())
		{
			Message localMessage = (Message)paramObject;
			if ((this.what == localMessage.what) && (this.arg1 == localMessage.arg1) && (this.arg2 == localMessage.arg2))
			{
				if ((this.obj != null) && (localMessage.obj != null))
					return this.obj.equals(localMessage.obj);
				return (this.obj == null) && (localMessage.obj == null);
			}
		}
		return false;
    }
	
    public int hashCode()
    {
        return java.util.Objects.hash(this.what, this.arg1, this.arg2, this.obj);
    }
	
    public String toString()
    {
        // An example result is "WhatMessage,what=3,obj=null,arg1=0,arg2=0".
        return String.format("%s,what=%d,obj=%s,arg1=%d,arg2=%d", new Object[] { getClass().getSimpleName(), Integer.valueOf(this.what), this.obj != null ? this.obj.toString() : "null", Integer.valueOf(this.arg1), Long.valueOf(this.arg2) });
    }
}
