/*
 * Maps property ids to readable names, collected by reflection from int constants.
 * registerIntFields records each qualifying field whose value is at least minId, keyed by that
 * value. getName returns null for ids never registered. The table is static and shared by every
 * caller.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PropertyNameRegistry
{
    private static SparseArray<String> names = new SparseArray<String>();

    public static void registerIntFields( Class clazz, int minId )
    {
        Field[] fields = clazz.getDeclaredFields();
        for( Field f : fields )
            registerIntField( f, minId );
    }
    
    public static void registerIntField( Field f, int minId )
    {
        Class<?> fieldType = f.getType();
        // Only primitive int fields whose modifiers are exactly public, static and final qualify;
        // any added modifier excludes the field.
        if( fieldType.isPrimitive() && fieldType.equals( Integer.TYPE ) &&
                f.getModifiers() == (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC))        
        {
            int v = -1;
            try
            {
                v = f.getInt( null );
            }
            catch( IllegalArgumentException e )
            {
                e.printStackTrace();
            }
            catch( IllegalAccessException e )
            {
                e.printStackTrace();
            }
            // If reading the field failed, v stays -1 and is skipped whenever minId is 0 or more.
            if( v >= minId )
            {
                PropertyNameRegistry.put( v, f.getName() );
            }
        }        
    }
    
    public static void registerAllIntFields( Class clazz )
    {
        registerIntFields( clazz, 0 );
    }
    
    public static String getName( int propertyId )
    {
        return names.get( propertyId );
    }
    
    public static void put( int propertyId, String name )
    {
        // Duplicate ids are caught only when assertions are enabled; otherwise the later name
        // replaces the earlier one.
        assert names.get( propertyId ) == null;        
        names.put( propertyId, name );
    }
}
