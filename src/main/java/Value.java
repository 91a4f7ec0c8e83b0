class Value {
    final Float mean, sd;

    Value(Float mean, Float sd) {
        this.mean = mean;
        this.sd = sd;
    }

    /**
     * Similar when the means differ by less than a third of the summed sds and the sds are
     * similar as Sigma judges them.
     */
    boolean similar(Value v) {
        // A null v is never similar. With sds 0.02 and 0.02, means 1.50 and 1.51 pass (0.03 <
        // 0.04), but 1.50 and 1.54 fail (0.12).
        return v != null && 3.0F * Math.abs(v.mean - mean) < v.sd + sd
                && new Sigma(sd).similar(new Sigma(v.sd));
    }
}
