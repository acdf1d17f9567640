/*
 * Pairs each of four HTTP verbs with the fully qualified name of its Apache HttpClient request
 * class, which getMethodClass returns as a plain string.
 */
package us.calvofen.network;

public enum HTTPMethod {
	POST("org.apache.http.client.methods.HttpPost"),
	GET("org.apache.http.client.methods.HttpGet"),
	PUT("org.apache.http.client.methods.HttpPut"),
	DELETE("org.apache.http.client.methods.HttpDelete");
	
	private final String method;

	private HTTPMethod(final String method) {
		this.method = method;
	}

	public String getMethodClass() {
		return this.method;
	}

}
