package iaik.pkcs.pkcs11;

/** Stand-in for the IAIK PKCS#11 wrapper's DefaultInitializeArgs: the stand-in module takes no arguments. */
public class DefaultInitializeArgs {
}
