import java.util.ArrayList;
import java.util.List;

/**
 * The five restraint lists: 0 bonds, 1 angles, 2 torsions, 3 chiralities, 4 planes.
 */
@SuppressWarnings("serial")
class Restraints extends ArrayList<List<GenericRestraint>> {
    Restraints() {
        // All five lists always exist, so get(0) to get(4) never fails and the index order stays
        // fixed.
        super(5);
        for (int i = 0; i < 5; i++) {
            add(new ArrayList<GenericRestraint>());
        }
    }

    /**
     * Copies each restraint with its atoms mapped to their coupled partners.
     */
    Restraints(Restraints donor) {
        this();
        for (int i = 0; i < 5; i++) {
            for (GenericRestraint restraint : donor.get(i)) {
                get(i).add(restraint.duplicate());
            }
        }
    }
}
