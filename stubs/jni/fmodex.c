/* Stand-in for the FMOD Ex sound library (libfmodex.so) that the launcher and the game screen load
 * before liblba. The Java side calls nothing in it, so it holds nothing. */
