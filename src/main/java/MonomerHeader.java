/**
 * Reads one monomer header row from a CIF loop and writes it back; both methods use the same
 * seven-column order.
 */
class MonomerHeader {

String key3, key8, name, group;
Integer na, nh;
String level;

MonomerHeader (CifLoop loop) {
    key8 = (String) loop.next(); key3 = (String) loop.next(); name = (String) loop.next(); group = (String) loop.next();
    na = (Integer) loop.next(); nh = (Integer) loop.next(); level = (String) loop.next();
}
void toCif (CifLoop loop) {
    loop.add(key8); loop.add(key3); loop.add(name); loop.add(group);
    loop.add(na); loop.add(nh); loop.add(level);
}

}
