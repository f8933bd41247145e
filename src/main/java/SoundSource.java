/**
 * Gives the bytes of a sound for SoundManager.
 */
interface SoundSource
{
	byte[] getSoundData(int id);
}
