/*
 * Flattens several vectors, each stored under an int key, into one read-only list whose order
 * follows ascending key order, because SparseArray keeps its keys sorted and keyAt walks them in
 * that order. size adds up every vector's size, and get walks the same order to turn a flat index
 * into a vector and an offset.
 */
package unique.packagename.messages;

import android.util.SparseArray;

import java.util.Vector;

/**
 * Representation of combined vectors 
 */
public class VectorMerger<T> {
	
	/**
	 * One shared empty instance stands in for null or cleared vectors, so size and get never meet
	 * a null entry.
	 */
	private final Vector<T> EMPTY_VECTOR = new Vector<T>(0);
	
	private final SparseArray<Vector<T>> mVectors = new SparseArray<Vector<T>>(20);

	public void set(int key, Vector<T> items) {
		
		Vector<T> newVector;
		if (items == null) {
			newVector = EMPTY_VECTOR;
		}else{
			newVector = items;
		}
		
		mVectors.put(key, newVector);
	}
	

	public int size() {
		int size = 0;
		for (int i = 0; i < mVectors.size(); i++) {
			final int k = mVectors.keyAt(i);
			size +=  mVectors.get(k).size();
		}
		return size;
	}


	public T get(int position) {
		
		int passedPosition = 0;
		for (int i = 0; i < mVectors.size(); i++) {
			final int k = mVectors.keyAt(i);
			final Vector<T> v = mVectors.get(k);
			
			// Example: key 2 holds [c] and key 5 holds [a,b]; position 2 passes key 2 (end 1),
			// then falls below key 5's end 3 and returns index 1 there, b.
			int thisVectorPosition = passedPosition + v.size();
			
			if (position < thisVectorPosition) {
				
				return v.get(position - passedPosition);
			}
			passedPosition = thisVectorPosition;
		}
		
		throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Keeps every key but points each one at the empty vector, so size drops to 0 and later set
	 * calls refill the same slots.
	 */
	public void clear() {
		for (int i = 0; i < mVectors.size(); i++) {
			final int k = mVectors.keyAt(i);
			mVectors.put(k, EMPTY_VECTOR);
		}
		
	}
	
	
	
}
