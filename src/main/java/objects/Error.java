/*
 * Wraps one error message string given at construction, read-only afterwards.
 */
package objects;

public class Error {

	private String message;
	public Error(String err) {
		this.message=err;

	}
	public String getMessage()
	{
		return this.message;
	}

}
