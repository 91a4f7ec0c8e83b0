class Bond {
    Atom atom1, atom2;
    String type;
    Value value;

    /**
     * Takes type and value of the template, if one is given. Callers add the bond to both atoms.
     */
    Bond(Atom atom1, Atom atom2, Bond template) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        if (template != null) {
            this.type = template.type;
            // The value object is shared with the template, not copied.
            this.value = template.value;
        }
    }

    Bond(GenericRestraint restraint) {
        // Only the first two atoms of the restraint are used.
        this(restraint.atoms.get(0), restraint.atoms.get(1), null);
        this.type = restraint.type;
        this.value = restraint.value;
    }

    Atom another(Atom atom) {
        // An atom that is on neither end gives atom1.
        return atom == atom1 ? atom2 : atom1;
    }
}
