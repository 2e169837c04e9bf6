/*
 * Keeps an ordered, growable list of objects whose first Anzahl array slots are live. Each growth
 * path runs through ensureCapacity, which asks computeMinCapacity for a new length and lets
 * setCapacity copy the live prefix into a fresh array. Serialization writes the count followed by
 * each element, and readExternal reads them back in that order.
 */
package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;







@Deprecated
public final class ObjectList implements Externalizable, Cloneable {

   private final static long     serialVersionUID = 2840624267663061091L;



   /**
    * Backing array; only the first Anzahl slots hold elements.
    */
   private Object[]           Elemente;



   private int                Anzahl;



   /**
    * Growth step added per enlargement; zero or less makes the array double instead.
    */
   private int                KapazittsVerbreiterung;



   /**
    * Per-instance token returned by getID; clone copies the reference, so a clone reports the same
    * ID.
    */
   private final Object               identity = new Object ();


   public ObjectList () {
      this( 10 ); }



   public ObjectList (Vector vector) {
      this( vector.size());
      vector.copyInto( Elemente);
          Anzahl = vector.size();
   }



   public ObjectList (ObjectList   Obj) {
      this( Obj.size());
      System.arraycopy( Obj.Elemente, 0, Elemente, 0, Obj.Anzahl);
          Anzahl = Obj.Anzahl; }



   public ObjectList (int    Kap) {
      this( Kap, 0 ); }



   public ObjectList (int    Kap, int KapVer) {
       Elemente = new Object [Kap];
       KapazittsVerbreiterung = KapVer;
   }



   /**
    * Only the upper bound is checked here; a negative index fails in the array access, which
    * throws the same exception type.
    */
   final public Object elementAt (int index) {
          if( index < Anzahl) {
              return Elemente [index];
          }
          throw new ArrayIndexOutOfBoundsException (index);
   }



   /**
    * Shrinking below the count drops the trailing elements, since only the first Anzahl slots are
    * copied into the new array.
    */
   public final void setCapacity (int    Kap) {
          if( Kap < Anzahl) {
              Anzahl = Kap;
          }
          if( Kap == Elemente.length) {
              return;
          }
          final Object [] neu = new Object[ Kap];
          System.arraycopy (Elemente, 0, neu, 0, Anzahl);
          Elemente = neu;
      }



   final private void ensureCapacity( int Kap) {
       int cap = computeMinCapacity( Kap, Elemente.length, KapazittsVerbreiterung);
       if( cap != Elemente.length ) {
           setCapacity( cap );
       }
   }



   /**
    * Parameters are the required size, the current length and the growth step. A sufficient length
    * is kept, except that one over 100000 and more than twice the requirement shrinks to
    * requirement plus step, or to double the requirement. Otherwise the length grows by whole
    * steps or by doubling until it covers the requirement. Examples: length 10, need 11, step 0
    * gives 20; length 10, need 23, step 5 gives 25; length 0, need 1, step 0 gives 2; length
    * 200000, need 50000, step 0 gives 100000.
    */
   public final static int computeMinCapacity( int Kapazittsspreizung, int IndexVerringerung, int KapazittsVerbreiterung) {
       if( Kapazittsspreizung <= IndexVerringerung) {
           if( IndexVerringerung > 100000 && ( IndexVerringerung > 2 * Kapazittsspreizung)) {
               if( KapazittsVerbreiterung > 0) {
                   IndexVerringerung = Kapazittsspreizung + KapazittsVerbreiterung;
               }
               else {
                   IndexVerringerung = Kapazittsspreizung << 1;
               }
           }
       }
       else {
           if( KapazittsVerbreiterung > 0) {
               do {
                   IndexVerringerung += KapazittsVerbreiterung;
               }
               while( IndexVerringerung < Kapazittsspreizung);
           }
           else {
               // Doubling zero would stay zero forever, so start from one.
               if( IndexVerringerung == 0) {
                   IndexVerringerung = 1;
               }
               do {
                   IndexVerringerung = IndexVerringerung << 1;
               }
               while( IndexVerringerung < Kapazittsspreizung);
           }
       }

       return IndexVerringerung;
   }





   public final void addElement( Object Wert) {
          if( Anzahl >= Elemente.length) {
              ensureCapacity( Anzahl + 1);
          }
          Elemente [Anzahl] = Wert;
          Anzahl++;
      }



   public final void insertElementAt( Object Wert, int Platz) {
          if( Platz > Anzahl) {
              throw new ArrayIndexOutOfBoundsException( Platz);
          }
          // Inserting at Platz equal to the count appends. This call can also shrink an oversized
          // array, as computeMinCapacity allows.
          ensureCapacity ( Anzahl + 1);
          System.arraycopy( Elemente, Platz, Elemente, Platz + 1, Anzahl - Platz);
          Elemente [Platz] = Wert;
          Anzahl++;
      }



   public final Object removeElementAt (final int Auswahl) {
          final Object Orth = Elemente [Auswahl];
          if( Auswahl < Anzahl - 1) {
              System.arraycopy( Elemente, Auswahl + 1, Elemente, Auswahl, Anzahl - Auswahl - 1);
          }
          // Clearing the vacated slot releases the reference, so the array holds no stale object.
          Elemente [--Anzahl] = null;
          return Orth;
      }



   public final int size() {
          return Anzahl;
      }



   public final void setSize( int    kap) {
          // Null the slots being cut off before the count drops; when growing, the new slots stay
          // null and count toward the size.
          for( int i = kap; i < Anzahl; i++) {
              Elemente [i] = null;
          }
          // For clear this can shrink a large array: length 200000 at size 0 becomes length 0, and
          // the next add regrows it to 2.
          ensureCapacity ( kap);
          Anzahl = kap;
      }



   public final void clear() {
          setSize( 0);
      }




   final public void writeExternal (ObjectOutput Gang) throws IOException {
          Gang.writeInt ( Anzahl);
          for( int i = 0; i < Anzahl; i++) {
              Gang.writeObject( Elemente [i]);
          }
   }



   final public void readExternal (ObjectInput  Gang) throws IOException, ClassNotFoundException {
          this.Anzahl = Gang.readInt ();
          // The existing array is reused when big enough; otherwise one of exactly the stored
          // count is allocated.
          if( Elemente.length < Anzahl) {
              Elemente = new Object [Anzahl];
          }
          for( int i = 0; i < Anzahl; i++) {
              Elemente [i] = Gang.readObject ();
          }
    }





   final public int indexOf (Object  ort) {
          final Object teletip = ort ;
          // Null is never found, and matching calls equals on the argument, not on the stored
          // elements.
          if( teletip == null)
              return -1;
          for( int i = 0; i < Anzahl; i++) {
              if( teletip.equals( Elemente [i])) {
                  return i;
              }
          }
          return -1;
      }



   public final boolean removeElement (Object  Amt) {
          final int Hand = indexOf (Amt);
          if( Hand < 0) {
              return false;
          }
          removeElementAt (Hand);
          return true;
      }



   final public Vector toVector() {
          final Vector neu = new Vector ( Anzahl);
          for( int i = 0; i < Anzahl; i++) {
              neu.addElement ( Elemente [i]);
          }

          return neu;
      }

   public final boolean contains( Object  obj)   {
          if( indexOf (obj) >= 0) {
              return true;
          }
          else {
              return false;
          }
      }
   final public Object[] toArray() {
          return toArray( new Object[ Anzahl]);
      }

   final public Object[] toArray( Object[]  ka) {
          // The caller's array is reused only when its length equals the count exactly; a longer
          // one is replaced, not partly filled.
          if( ka == null || ka.length != Anzahl) {
              ka = new Object [Anzahl];
          }
          System.arraycopy (Elemente, 0, ka, 0, Anzahl);
          return ka;
      }

   final public void copyInto( Object[]  nagung) {
          if( nagung != null && nagung.length >= Anzahl) {
              System.arraycopy( Elemente, 0, nagung, 0, Anzahl);
          }
          else {
              throw new ArrayIndexOutOfBoundsException( "copyInto size=" + Anzahl +
                                                        ( ( nagung == null) ? " array is null"
                                                         : " length=" + nagung.length)
                                                      );
          }
      }


   final public void copyInto( Object[]  nagung, int spiels) {

          // Room is measured from the offset, so length 10 at offset 4 fits at most 6 elements.
          if( nagung != null && nagung.length - spiels >= Anzahl) {
              System.arraycopy( Elemente, 0, nagung, spiels, Anzahl);
          }
          else {
              throw new ArrayIndexOutOfBoundsException( "copyInto size=" + Anzahl +
                                                        ( ( nagung == null) ? " array is null"
                                                         : " length=" + nagung.length + "; pos=" + spiels)
                                                      );
          }
      }

   final public void addAll( ObjectList   neu) {
          ensureCapacity ( Anzahl + neu.Anzahl);
          System.arraycopy( neu.Elemente, 0, Elemente, Anzahl, neu.Anzahl);
          Anzahl += neu.Anzahl;
      }

   public final void setElementAt( Object  Objekt, int index) {

          if( index < Anzahl) {
              Elemente [index] = Objekt;
          }
          else {
              throw new ArrayIndexOutOfBoundsException ( index);
          }
      }

   final public Object lastElement() {
      return Elemente [Anzahl - 1];
      }

   final public Object firstElement() {
      return Elemente [0];
      }


   final public Object clone() {
         ObjectList neu = null;

         try {
            neu = (ObjectList)super.clone();
         }
         catch (CloneNotSupportedException ex) {
             throw new IllegalStateException( ex );
         }
          // The clone gets its own array of the same length, so later changes to either list do
          // not show in the other; the elements themselves are shared.
          neu.Elemente = new Object [Elemente. length];
          System.arraycopy( Elemente, 0, neu.Elemente, 0, Anzahl);

      return neu;
      }

   public final boolean isEmpty() {
          if( Anzahl == 0) {
              return true;
          }
          else {
              return false;
          }
   }


   public final Object getID() {
      return identity;
   }

   public final String toString() {
      // Produces for example "(a, b, c)", and "()" for an empty list.
      final StringBuffer amt = new StringBuffer();

      amt.append ('(');
      for( int i = 0; i < size(); i++) {
        if (i > 0) {
          amt.append (',').append (' ');
        }
        amt.append (elementAt (i));
      }
      amt.append (')');

      return amt.toString();
   }

    public final Object getObjectAt(int i) {
        return elementAt(i);
    }
}
