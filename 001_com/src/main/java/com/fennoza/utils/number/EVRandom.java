/*
 * Pseudo-random generator over 624 words of state and an index into them. Seeding fills the state.
 * When the index reaches the end, Random32 regenerates every word in one twisting pass, then
 * tempers and returns the next one. The 64-, 16- and 8-bit outputs are all built from Random32 and
 * advance the same state.
 */
package com.fennoza.utils.number;

public class EVRandom {

    private static final int M = 397;
    private static final int MATRIX_A = -1727483681; //constant vector a
    private static final int UPPER_MASK = -2147483648;
    private static final int LOWER_MASK = 2147483647;
    private static final int RANDOM_SET = 624;

    public EVRandom() { SetSeed(0); }

    /**
     * Field initializers run before constructor bodies, so this array exists by the time either
     * constructor calls SetSeed.
     */
    private int[] m_state_vector = new int[RANDOM_SET]; // the array for the state vector
    private int m_vector_index;

    private static int MAG_ADJ(final int _V_) {
        return ( (_V_ & 0x0001) == 0x0001 ? MATRIX_A : 0);
    }

    public void SetSeed(int seed_value) {

        m_vector_index = 0;
        // A zero seed becomes 624, and each later word is 69069 times the previous one, wrapping
        // on int overflow. The index ends at 624, so the first Random32 call regenerates the whole
        // state.
        m_state_vector[m_vector_index++] = (int)((seed_value==0 ? RANDOM_SET : seed_value) & 0xFFFFFFFFL);
        while (m_vector_index < RANDOM_SET) {
            m_state_vector[m_vector_index] = 69069 * m_state_vector[m_vector_index - 1];
            m_vector_index++;
        }
    }

    public EVRandom(int seed) { SetSeed(seed); }

    public long Random64() {
        long r = Random32();
        r <<= 32;
        r |= Random32();
        return r;
    }

    public long Random32() { //get random value

        if (m_vector_index == RANDOM_SET){ //generate m_state_vector values
            int y;
            for (int idx = 0; idx < RANDOM_SET - M; idx++) {
                // y joins the top bit of this word to the low 31 bits of the next; MAG_ADJ mixes
                // in MATRIX_A only when y is odd.
                y = (m_state_vector[idx] & UPPER_MASK) | (m_state_vector[idx+1] & LOWER_MASK); //merge in unsigned
                m_state_vector[idx] = (int) (((m_state_vector[idx + M] ^ (y >>> 1) ^ MAG_ADJ(y)) & 0xFFFFFFFFL));
            }
            // From here idx + M would pass the end, so the offset M - RANDOM_SET wraps back to the
            // start of the array.
            for (int idx = RANDOM_SET - M; idx < RANDOM_SET - 1; idx++) {
                y = (m_state_vector[idx] & UPPER_MASK) | (m_state_vector[idx+1] & LOWER_MASK); //merge in unsigned
                m_state_vector[idx] = (m_state_vector[idx + (M - RANDOM_SET)] ^ (y >>> 1) ^ MAG_ADJ(y)) & 0xFFFFFFFF;
            }
            y = (m_state_vector[RANDOM_SET - 1] & UPPER_MASK) | (m_state_vector[0] & LOWER_MASK); //merge in unsigned
            m_state_vector[RANDOM_SET - 1] = (m_state_vector[M - 1] ^ (y >>> 1) ^ MAG_ADJ(y)) & 0xFFFFFFFF;
            m_vector_index = 0;
        }

        //Tempering:
        long r = m_state_vector[m_vector_index++] & 0xFFFFFFFFL;
        r ^=  r>>> 11 & 0xFFFFFFFFL ;
        r ^=  (r<<7)  &  0x9d2c5680L & 0xFFFFFFFFL ;
        r ^= (r<<15) & 0xefc60000L & 0xFFFFFFFFL ;
        r ^= (r>>>18) & 0xFFFFFFFFL  ;
        return r & 0xFFFFFFFFL;
    }

    public int Random16() {
        long r = Random32();
        // XORs the high 16 bits onto the low 16, giving 0..65535; Random8 folds that again down to
        // 0..255.
        return ((short)(r & 0xFFFF) ^ (short)(r >>> 16)) & 0xFFFF;
    }

    public short Random8() {
        int r = Random16();
        return (short)(
                ((short)(r & 0xFF) ^ (short)( r >>> 8))
                        & 0xFF
        );
    }
}
