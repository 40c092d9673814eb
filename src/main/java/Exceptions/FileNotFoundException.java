package Exceptions;

/**
 * Clase derivada de <CODE>Exception</CODE> para controlar la existencia de un
 * archivo.
 */
public class FileNotFoundException extends java.lang.Exception {

    /**
     * Construye un nuevo objeto
     * <A href="FileNotFoundException.html">FileNotFoundException</A>
     *
     */
    public FileNotFoundException() {
        // This shares its simple name with java.io.FileNotFoundException, so code importing both
        // must qualify one.
        super();
    }

    /**
     * Construye un nuevo objeto
     * <A href="FileNotFoundException.html">FileNotFoundException</A>
     *
     * @param Message Indica el mensaje de la excepción.
     */
    public FileNotFoundException(String Message) {
        super(Message);
    }
}
