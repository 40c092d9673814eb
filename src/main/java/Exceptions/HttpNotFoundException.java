package Exceptions;

/**
 * Clase derivada de <CODE>Exception</CODE> para indicar que un recurso HTTP
 * no existe.
 */
public class HttpNotFoundException extends java.lang.Exception {

    /**
     * Construye un nuevo objeto
     * <A href="HttpNotFoundException.html">HttpNotFoundException</A>
     *
     */
    public HttpNotFoundException() {
        // This form carries no message, so getMessage() returns null and logs of it show no text.
        super();
    }

    /**
     * Construye un nuevo objeto
     * <A href="HttpNotFoundException.html">HttpNotFoundException</A>
     *
     * @param Message Indica el mensaje de la excepción.
     */
    public HttpNotFoundException(String Message) {
        super(Message);
    }
}
