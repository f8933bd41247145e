/**
 * Gives the bytes of sound n (MainCanvas reads /sndN.wav or /sndN.mid).
 */
interface SoundLoader
{
	byte[] loadSound(int index);
}
