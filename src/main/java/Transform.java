/**
 * Placement of a residue in its molecule: a shift, identity until something moves the residue.
 */
class Transform {
    final double[] shift = {0, 0, 0};

    /**
     * Works in place. A shift of {1,0,0} turns {2,2,2} into {3,2,2}, and backward turns it back.
     */
    void forward(double[] xyz) {
        for (int i = 0; i < 3; i++) {
            xyz[i] += shift[i];
        }
    }

    void backward(double[] xyz) {
        for (int i = 0; i < 3; i++) {
            xyz[i] -= shift[i];
        }
    }
}
