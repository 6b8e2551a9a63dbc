package com.dortavo.bizblock.security;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Encrypts and Decrypts imported or exported XML files containg critical data
 */
public class AppDAO {


	/**
	 * Encrypts the string with a password based encryptor using the
	 * licence key registered to this application's instance
	 * 
	 * @param xml
	 * @return encrypted String
	 */
	public static String encryptXML(String xml) {

		// Create StandardPBEStringEncryptor and configure it
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		// Each call builds a fresh encryptor from the same licence key, so only an instance with
		// that key can decrypt the output.
		encryptor.setPassword( new String(Business.LICENCEKEY) );

		// Now encrypt the text
		return encryptor.encrypt( xml );
	}

	/**
	 * Decrypts the encrypted XML string using the licence key
	 *
	 * @param encryptedText
	 * @return Decrypted String
	 */
	public static String decryptXML( String encryptedText ) {

		// Create StandardPBEStringEncryptor and configure it
		StandardPBEStringEncryptor decryptor = new StandardPBEStringEncryptor();

		decryptor.setPassword( new String(Business.LICENCEKEY) );

		// Now decrypt the text
		return decryptor.decrypt( encryptedText );
	}

	/**
	 * Decrypt file Contents and return the decrypted xml
	 *
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String decryptFile( File file ) throws FileNotFoundException, IOException {

		String xml;
		try ( FileInputStream fstream = new FileInputStream( file.getAbsolutePath() );DataInputStream in = new DataInputStream( fstream ) ){

			// available() gives the readable byte count only as an estimate, and a single read may
			// fill less than the array.
			byte[] data = new byte[ in.available() ];
			in.read( data );

			// Encrypted content of the file
			String encryptedText = new String( data );

			// Create StandardPBEStringEncryptor and configure it
			StandardPBEStringEncryptor decryptor = new StandardPBEStringEncryptor();

			decryptor.setPassword( new String(Business.LICENCEKEY) );

			// Now decrypt the text
			xml = decryptor.decrypt( encryptedText );
		}
		return xml;
	}

	/**
	 * Reads the text contents in a file
	 *
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile( File file ) throws FileNotFoundException, IOException {

		
		try ( FileInputStream fstream = new FileInputStream( file.getAbsolutePath() ); DataInputStream in = new DataInputStream( fstream ) ) {

			byte[] data = new byte[ in.available() ];
			in.read( data );

			String xml = new String( data );

			return xml;
		}
	}

	/**
	 * Creates the XML Serialized map, Encrypts it and returns the encrypted Serialized map without saving it to a file
	 * @param userMap
	 * @return
	 */
	@Deprecated
	public static String getEncryptedUserMap( Map<String, User> userMap ) {
		XStream xStream = new XStream();

		String userMapXML = xStream.toXML( userMap );
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword( new String(Business.LICENCEKEY) );

		return encryptor.encrypt(userMapXML);

	}

	public static XStream createXStream() {
		XStream xStream = new XStream();
		// Turns on XStream's type filtering, so only types allowed below can be deserialized.
		XStream.setupDefaultSecurity( xStream );
		// The double wildcard allows classes in this package and all its subpackages.
		xStream.allowTypesByWildcard( new String[] { "com.dortavo.bizblock.**" } );
		return xStream;
	}

	public static Business deserializeBusinessObject( String xml ){		
		XStream xStream = createXStream();		
		Business business = (Business) xStream.fromXML( xml );		
		return business;
	}	
	
	public static ClientApp deserializeClientAppObject( String xml ){		
		XStream xStream = createXStream();		
		ClientApp clientApp = (ClientApp) xStream.fromXML( xml );		
		return clientApp;
	}
	
	public static Settings deserializeSettingsObject( String xml ){		
		XStream xStream = createXStream();		
		Settings settings = (Settings) xStream.fromXML( xml );		
		return settings;
	}
	
	public static List<PaymentMethod> deserializePaymentMethodsList( String xml ){		
		XStream xStream = createXStream();		
		// The cast is unchecked; elements are not verified as PaymentMethod until they are used.
		List<PaymentMethod> paymentMethods = (List<PaymentMethod>) xStream.fromXML( xml );		
		return paymentMethods;
	}

}
