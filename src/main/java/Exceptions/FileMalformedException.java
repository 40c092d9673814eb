package Exceptions;

/**
 * Clase derivada de <CODE>Exception</CODE> para errores de formato de un
 * archivo.
 */
public class FileMalformedException extends java.lang.Exception {

    /**
     * Construye un nuevo objeto
     * <A href="FileMalformedException.html">FileMalformedException</A>
     *
     */
    public FileMalformedException() {
        // This form carries no message, so getMessage() returns null for exceptions built this
        // way.
        super();
    }

    /**
     * Construye un nuevo objeto
     * <A href="FileMalformedException.html">FileMalformedException</A>
     *
     * @param Message Indica el mensaje de la excepción.
     */
    public FileMalformedException(String Message) {
        super(Message);
    }
}
