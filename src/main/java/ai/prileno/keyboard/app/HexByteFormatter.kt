package ai.prileno.keyboard.app

private object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Two lowercase hex digits per byte; negative bytes wrap, for example -1 gives "ff" and 10
     * gives "0a".
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
