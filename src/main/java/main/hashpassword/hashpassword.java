/*
 * Wraps BCrypt: hashes a password with a fresh salt at cost 12, and checks a plain password
 * against a stored hash.
 */
package main.hashpassword;

import org.mindrot.jbcrypt.BCrypt;

public class hashpassword {
	String generatedPassword = null;
		
	public boolean checkhash(String password, String hashedpassword){
		if(BCrypt.checkpw(password, hashedpassword))
			return true;
		else
			return false;
	}
	public String hashpasswordsc(String passwordtohash){
			generatedPassword = BCrypt.hashpw(passwordtohash, BCrypt.gensalt(12));
			return generatedPassword;
	}
}
