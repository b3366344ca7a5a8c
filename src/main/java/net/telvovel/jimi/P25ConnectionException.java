/*
 * Checked exception that keeps its connection error message both as the exception message and in a
 * field that getError returns.
 */
package net.telvovel.jimi;

public class P25ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;
	String error = "";
	
	public P25ConnectionException(String error){
		super(error);
		this.error = error;
	}
	
	public String getError(){
		return this.error;
	}
}
