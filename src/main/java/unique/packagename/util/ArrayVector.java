/*
 * Vector that keeps a typed array copy of its elements. getArray builds the copy lazily through
 * the subclass's createArray, and the overridden add, insert, remove and clear methods drop it, so
 * the next getArray rebuilds it. set and setElementAt patch the copy in place instead, since the
 * size is unchanged. Callers of getArray share one array instance until the next change.
 */
package unique.packagename.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class ArrayVector<T> extends Vector<T> {

	/**
	 * Null means stale. Otherwise it holds exactly size() elements in vector order.
	 */
	private T[] mArray;

	/**
	 * Repeated calls without changes return the same array. Because it is filled by copying,
	 * writes to it do not reach the vector.
	 */
	public synchronized T[] getArray() {
		// Recreate the cache if invalidated
		recreateArrayIfInvalidated();

		return mArray;
	}

	private void invalidateArray() {
		mArray = null;
	}

	private void recreateArrayIfInvalidated() {
		if (mArray == null) {
			recreateArray();
		}
	}

	private void recreateArray() {
		// createArray must return a length of at least size(), because toArray fills the passed
		// array only when it is large enough.
		T[] array = createArray(size());
		toArray(array);

		mArray = array;
	}

	/**
	 * The super call has already checked the index. A stale cache is rebuilt first and then
	 * already holds the new item.
	 */
	private void setArrayItem(int index, T item) {
		recreateArrayIfInvalidated();
		mArray[index] = item;
	}

	public ArrayVector() {
		super();
		invalidateArray();
	}

	public ArrayVector(Collection<? extends T> c) {
		super(c);
		invalidateArray();
	}

	public ArrayVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
		invalidateArray();
	}

	public ArrayVector(int initialCapacity) {
		super(initialCapacity);
		invalidateArray();
	}

	@Override
	public synchronized void add(int index, T object) {
		super.add(index, object);
		invalidateArray();
	}

	/**
	 * Only a change reported by the super call drops the cache.
	 */
	@Override
	public synchronized boolean add(T object) {
		boolean success = super.add(object);

		if (success) {
			invalidateArray();
		}

		return success;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> collection) {
		boolean success = super.addAll(collection);

		if (success) {
			invalidateArray();
		}

		return success;
	}

	@Override
	public synchronized boolean addAll(int index,
			Collection<? extends T> collection) {
		boolean success = super.addAll(index, collection);

		if (success) {
			invalidateArray();
		}

		return success;
	}

	@Override
	public synchronized void addElement(T object) {
		super.addElement(object);
		invalidateArray();
	}

	@Override
	public synchronized void clear() {
		super.clear();
		invalidateArray();
	}

	@Override
	public synchronized void insertElementAt(T object, int index) {
		super.insertElementAt(object, index);
		invalidateArray();
	}

	@Override
	public synchronized T remove(int index) {
		T object = super.remove(index);

		// Check if object even got removed
		if (object != null) {
			invalidateArray();
		}

		return object;
	}

	@Override
	public synchronized boolean remove(Object object) {
		boolean success = super.remove(object);

		if (success) {
			invalidateArray();
		}

		return success;
	}

	@Override
	public synchronized boolean removeAll(Collection<?> collection) {
		boolean success = super.removeAll(collection);

		if (success) {
			invalidateArray();
		}

		return success;
	}

	@Override
	public synchronized void removeAllElements() {
		super.removeAllElements();
		invalidateArray();
	}

	@Override
	public synchronized boolean removeElement(Object object) {
		boolean result = super.removeElement(object);

		if (result) {
			invalidateArray();
		}

		return result;
	}

	@Override
	public synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
		invalidateArray();
	}

	@Override
	protected synchronized void removeRange(int start, int end) {
		super.removeRange(start, end);
		invalidateArray();
	}

	/**
	 * The super call runs first, so an out-of-range index throws before the cache is touched.
	 */
	@Override
	public synchronized T set(int index, T object) {
		T result = super.set(index, object);
		setArrayItem(index, object);

		return result;
	}

	@Override
	public synchronized void setElementAt(T object, int index) {
		super.setElementAt(object, index);
		setArrayItem(index, object);
	}

	/**
	 * Wrapped so that a removal through the iterator also drops the cache.
	 */
	@Override
	public Iterator<T> iterator() {
		return new ArrayVectorIterator(super.iterator());
	}

	class ArrayVectorIterator implements Iterator<T> {
		private Iterator<T> mIterator;

		public ArrayVectorIterator(Iterator<T> iterator) {
			mIterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return mIterator.hasNext();
		}

		@Override
		public T next() {
			return mIterator.next();
		}

		@Override
		public void remove() {
			mIterator.remove();
			invalidateArray();
		}
	}

	public synchronized boolean equals(Object object) {
		return super.equals(object);
	}

	public synchronized int hashCode() {
		return super.hashCode();
	}

	/**
	 * Supplies new T[size] for the cache, since erasure keeps this class from creating a T array
	 * itself.
	 */
	public abstract T[] createArray(int size);
}
