package audio

/** Receives the microphone's audio, chunk by chunk (16-bit PCM, little-endian). */
interface AudioDataListener {
    fun onAudioData(bs: ByteArray)
}
