package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class a extends bl
{

    protected byte[] header;
    protected byte[] _data;

    public a(){}

    /**
     * Constructs the record from the given byte array.
     *
     * @param source  the byte array to read from.
     * @param start   the start offset.
     * @param len    the length of the serialized data.
     */
    protected a( byte[] source, int start, int len ) {
        // Get the header.
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Grab the body of the Atom.
        _data = new byte[len-8];
        System.arraycopy(source,start+8,_data,0,len-8);
    }


    @Override
    public void m( OutputStream out ) {
        try{
            out.write(header);
            out.write(_data);
        }catch(IOException e){
            throw sneakyThrow(e);
        }
    }

    /*
     * Size of the record
     */
    @Override
    public int getSize() {
        return header.length+_data.length;
    }
    
    // Lists the values of all non-static fields declared by the concrete class
    public String toString(int nTab){
        String tabs = CQ(nTab);
        StringBuilder sb = new StringBuilder();
        sb.append(tabs+this.getClass().getSimpleName()+" {");
        for(Field f : getClass().getDeclaredFields()) {
            try {
                if(Modifier.isStatic(f.getModifiers())) continue;

                Object fieldValue;
                if(!f.isAccessible()){
                    f.setAccessible(true);
                    fieldValue = f.get(this);
                    f.setAccessible(false);
                } else {
                    fieldValue = f.get(this);
                }
                sb.append(f.getName()+"="+fieldValue+", ");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
