/*
 * Builds a permutation group of len positions from generators, expecting exactly n elements. The
 * constructor seeds the identity and adds the generators one at a time, and add closes ops under
 * composition after each. sort uses the finished group to put a list into its smallest
 * arrangement.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class PermGrp
{
   List<PermOp> ops;
   int len;

   /**
    * len comes from the first generator, so every generator must have that length. Throws
    * NullPointerException unless the generated group has exactly n elements.
    */
   PermGrp(int n, int[][] gens)
   {
      len = gens[0].length;
      ops = new ArrayList<PermOp>(n);
      ops.add(new PermOp());
      for ( int[] perm : gens )
         add(n, perm);
      if ( ops.size() != n )
      {
         throw new NullPointerException();
      }
   }

   <Y> void sort(List<Y> list, Comparator<Y> comp)
   {
      // Picks the group element whose rearrangement of the list is lexicographically smallest
      // under comp. Example: list [b, a] with identity and swap; at j = 0 swap compares a with b,
      // so swap wins and the list becomes [a, b].
      PermOp min = ops.get(0);
      int m = ops.size();
      for ( int i = 1; i < m; ++i )
      {
         PermOp op = ops.get(i);
         for ( int j = 0; j < len; ++j )
         {
            int c = comp.compare(list.get(op.perm[j]), list.get(min.perm[j]));
            if ( c < 0 )
               min = op;
            if ( c != 0 )
               break;
         }
      }

      List<Y> old = new ArrayList<Y>(list);
      for ( int i = 0; i < len; ++i )
         list.set(i, old.get(min.perm[i]));
   }

   /**
    * Throws NullPointerException if perm is already in the group or the size passes n. Each
    * element at index m2 is composed with every earlier element in both orders, and with itself,
    * until no unprocessed element remains.
    */
   void add(int n, int[] perm)
   {
      PermOp op = new PermOp(perm);
      if ( ops.contains(op) )
      {
         throw new NullPointerException();
      }

      ops.add(op);
      int m1 = ops.size();
      if ( m1 > n )
      {
         throw new NullPointerException();
      }

      // close the group under composition, one new element at a time
      int m2 = m1 - 1;
      while ( m2 < m1 )
      {
         for ( int i = 0; i < m2; ++i )
         {
            op = new PermOp(ops.get(i), ops.get(m2));
            if ( ! ops.contains(op) )
               ops.add(op);
            op = new PermOp(ops.get(m2), ops.get(i));
            if ( ! ops.contains(op) )
               ops.add(op);
            op = new PermOp(ops.get(m2), ops.get(m2));
            if ( ! ops.contains(op) )
               ops.add(op);
         }
         m1 = ops.size();
         if ( m1 > n)
         {
            throw new NullPointerException();
         }
         ++m2;
      }
   }

   public String toString()
   {
      String bsn = Env.bsn;
      String s = "";
      for ( int i = 0, l = ops.size();  i < l; ++i )
         s += String.format(" %3d %s%s", i + 1, ops.get(i), bsn);
      return s;
   }

   // Inner class PermOp
   class PermOp
   {
      private int[] perm;

      PermOp()
      {
         perm = new int[len];
         for ( int i = 0; i < len; ++i )
            perm[i] = i;
      }

      PermOp(int[] p)
      {
         perm = new int[len];
         for ( int i = 0; i < len; ++i )
            perm[i] = p[i];
      }

      /**
       * Applies a first, then b: position i maps to b.perm[a.perm[i]].
       */
      PermOp(PermOp a, PermOp b)
      {
         perm = new int[len];
         for ( int i = 0; i < len; ++i )
            perm[i] = b.perm[a.perm[i]];
      }

      /**
       * Compares entry by entry; ops.contains relies on this.
       */
      public boolean equals(Object o)
      {
         PermOp p = (PermOp) o;
         for ( int i = 0; i < len; ++i )
            if ( perm[i] != p.perm[i] )
               return false;
         return true;
      }

      public String toString()
      {
         String s = "";
         // Entries are printed 1-based.
         for ( int i = 0; i < len; ++i )
            s += String.format(" %2d", perm[i] + 1);
         return s;
      }
   }
}
