/*
 * Singleton whose y method turns an input string into hex text using one of four stored keys. A
 * key is picked by number, turned into a string by XOR with a fixed mask, and then handed to
 * classes and methods found only by reflection from names that CSRConfig.z supplies: a key object
 * is built from it, a target object is created and set up with that key, and the input bytes pass
 * through the target's transform before being hex-encoded. x returns a CSRConfig value, while xx
 * and yy return new empty strings.
 */
package com.nordemex.racerclassics;

import com.nordemex.csr_config.CSRConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Hex;

class CSRPlatform
{
	private static CSRPlatform sInstance = null;

	/**
	 * The instance is created on the first call and shared after that.
	 */
	public static CSRPlatform Instance()
	{
		if (sInstance == null)
		{
			sInstance = new CSRPlatform();
		}
		return sInstance;
	}

	public CSRPlatform()
	{
		
	}

	// keys are stored xor-ed with the mask used in xorDecode
	
	private byte[] keyA = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private byte[] keyB = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private byte[] keyC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private byte[] keyD = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * Maps 0 to keyC, 1 to keyB, 2 to keyA and 3 to keyD; any other number throws a
	 * RuntimeException, which y wraps in another RuntimeException.
	 */
	private byte[] selectKey(int keyType)
	{
		byte[] key = null;
		switch (keyType) {
		case 0:
			key = keyC;
			break;
		case 1:
			key = keyB;
			break;
		case 2:
			key = keyA;
			break;
		case 3:
			key = keyD;
			break;
		default:
			throw new RuntimeException("Type " + keyType + " Not Supported");
		}
		return key;
	}
	
	/**
	 * Byte i is XORed with mask byte i mod 16, so byte 17 uses mask byte 1. A negative result is
	 * sign-extended before the char cast and becomes a char from 0xFF80 to 0xFFFF, which getBytes
	 * later encodes as more than one byte.
	 */
	private String xorDecode(byte[] in)
	{
		byte[] xorKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		String key = "";
		for (int i=0;i<in.length;i++)
		{
			char char1 = (char)(in[i] ^ xorKey[i%xorKey.length]);
			key += char1;
		}
		return key;
    }
	
	public String x()
	{
		// Passes the four characters to CSRConfig.getValue and returns its value unchanged.
		return CSRConfig.getValue('S','N','A','N');
	}
	
	public String xx()
	{
		return new String();
	}
	
	public String yy(String in, int keyType)
	{
		// Both arguments are ignored.
		return new String();
	}
	
	// Resolves classes and methods reflectively from CSRConfig names, applies them to the
	// input with the selected key and returns the result hex-encoded.
	public String y(String input, int keyType)
	{
		try 
		{
			// An unsupported keyType fails here, before any reflection runs.
			String key = xorDecode(selectKey(keyType));
			byte[] output = null;

			Class<?> baseClass;
			try
			{
				// Each lookup below catches its own checked exceptions, prints them and leaves the
				// variable null. A failure therefore surfaces later as a NullPointerException at
				// the first step that uses that null, which the outer catch wraps in a
				// RuntimeException.
				baseClass = Class.forName( CSRConfig.z(3) );
			}
			catch( ClassNotFoundException e )
			{
				e.printStackTrace();
				baseClass = null;
			}
			Class<?> paramClass;
			try
			{
				paramClass = Class.forName( CSRConfig.z(4) );
			}
			catch( ClassNotFoundException e )
			{
				e.printStackTrace();
				paramClass = null;
			}
			Method lookupClass;
			try
			{
				// lookupClass takes one paramClass argument and is invoked with a null receiver,
				// so it is static; each later call passes it a CSRConfig name and casts the result
				// to a Class.
				lookupClass = baseClass.getMethod( CSRConfig.z(5), paramClass );
			}
			catch( SecurityException e )
			{
				e.printStackTrace();
				lookupClass = null;
			}
			catch( NoSuchMethodException e )
			{
				e.printStackTrace();
				lookupClass = null;
			}
			Class<?> paramArrayClass;
			try
			{
				paramArrayClass = (Class<?>) lookupClass.invoke( null, CSRConfig.z(6) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				paramArrayClass = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				paramArrayClass = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				paramArrayClass = null;
			}
			Method lookupMethod;
			try
			{
				// lookupMethod takes a name and a paramArrayClass value and is invoked on a Class
				// object, returning a Method that later steps cast and call.
				lookupMethod = baseClass.getMethod( CSRConfig.z(7), paramClass, paramArrayClass );
			}
			catch( SecurityException e )
			{
				e.printStackTrace();
				lookupMethod = null;
			}
			catch( NoSuchMethodException e )
			{
				e.printStackTrace();
				lookupMethod = null;
			}
			try
			{
				// The Method found here is never used; the call still runs, and any exception it
				// raises is only printed.
				Method ignoredMethod = (Method) lookupMethod.invoke( baseClass, CSRConfig.z(8), new Class[]{ paramClass } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
			}
			Class<?> constructedClass;
			try
			{
				constructedClass = (Class<?>) lookupClass.invoke( null, CSRConfig.z(29) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				constructedClass = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				constructedClass = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				constructedClass = null;
			}
			Method lookupConstructor;
			try
			{
				lookupConstructor = (Method) lookupMethod.invoke( baseClass, CSRConfig.z(34), new Class[]{ paramArrayClass } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				lookupConstructor = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				lookupConstructor = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				lookupConstructor = null;
			}
			Class<?> byteArrayClass;
			try
			{
				byteArrayClass = (Class<?>) lookupClass.invoke( null, CSRConfig.z(35) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				byteArrayClass = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				byteArrayClass = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				byteArrayClass = null;
			}
			Constructor<?> constructor;
			try
			{
				// The Class array is wrapped in an Object array so invoke passes it as one
				// argument instead of spreading it over the varargs.
				constructor = (Constructor<?>) lookupConstructor.invoke( constructedClass, new Object[]{ new Class[]{ byteArrayClass, paramClass } } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				constructor = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				constructor = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				constructor = null;
			}
			
			// This call has no try block of its own, so its failures go straight to the outer
			// catch. The key string is turned back into bytes with the default charset, which
			// alters any char xorDecode produced above 0x7F.
			Object keyInstance = constructor.newInstance( key.getBytes(), CSRConfig.z(38) );
			
			Class<?> targetClass;
			try
			{
				targetClass = (Class<?>) lookupClass.invoke( null, CSRConfig.z(40) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				targetClass = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				targetClass = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				targetClass = null;
			}
			Method factoryMethod;
			try
			{
				factoryMethod = (Method) lookupMethod.invoke( targetClass, CSRConfig.z(31), new Class[]{ paramClass } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				factoryMethod = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				factoryMethod = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				factoryMethod = null;
			}
			Object targetInstance;
			try
			{
				// z(38) is passed here as well as to the key constructor, so both objects are
				// built from the same name.
				targetInstance = factoryMethod.invoke( targetClass, CSRConfig.z(38) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				targetInstance = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				targetInstance = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				targetInstance = null;
			}
			Class<?> keyParamClass;
			try
			{
				keyParamClass = (Class<?>) lookupClass.invoke( null, CSRConfig.z(36) );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				keyParamClass = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				keyParamClass = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				keyParamClass = null;
			}
			Method setupMethod;
			try
			{
				setupMethod = (Method) lookupMethod.invoke( targetClass, CSRConfig.z(32), new Class[]{ keyParamClass } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				setupMethod = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				setupMethod = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				setupMethod = null;
			}
			Method transformMethod;
			try
			{
				transformMethod = (Method) lookupMethod.invoke( targetClass, CSRConfig.z(33), new Class[]{ byteArrayClass } );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
				transformMethod = null;
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
				transformMethod = null;
			}
			catch( InvocationTargetException e )
			{
				e.printStackTrace();
				transformMethod = null;
			}
			
			try
			{
				// setupMethod gives keyInstance to targetInstance before transformMethod is called
				// on that same instance.
				setupMethod.invoke( targetInstance, keyInstance );
			}
			catch( IllegalArgumentException e1 )
			{
				e1.printStackTrace();
			}
			catch( IllegalAccessException e1 )
			{
				e1.printStackTrace();
			}
			catch( InvocationTargetException e1 )
			{
				e1.printStackTrace();
			}

			try
			{
				// input is encoded with the platform default charset, so the bytes transformed,
				// and the hex returned, can differ between devices for non-ASCII input.
				output = (byte[])transformMethod.invoke( targetInstance, new Object[]{ input.getBytes() } );
			}
			catch( IllegalArgumentException e1 )
			{
				e1.printStackTrace();
			}
			catch( IllegalAccessException e1 )
			{
				e1.printStackTrace();
			}
			catch( InvocationTargetException e1 )
			{
				e1.printStackTrace();
			}
			
			// Each output byte becomes two hex-digit bytes, so 20 bytes of output give a
			// 40-character string.
			final byte[] h = new Hex().encode( output );
			
			// The hex bytes are decoded with the charset named by CSRConfig.z(39); an unknown name
			// throws and is wrapped below.
			final String hexStr = new String( h, CSRConfig.z(39) );
			
			return hexStr;
		} 
		catch( Exception e )
		{
			// Every failure in y, including those left over from the nulls above, reaches callers
			// as a RuntimeException with the original exception as its cause.
			throw new RuntimeException( e );
		}
	}
}
