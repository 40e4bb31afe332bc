package welbetor;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The presentation times (microseconds) of the pictures queued to a video decoder, kept in
 * ascending order, because the decoder gives its pictures out in presentation order.
 */
class TimeQueue
{
	public static final long INVALID_TIME = -1L;

	private LinkedList<Long> _times = new LinkedList<Long>();
	private long _lastOutputTime = INVALID_TIME;

	public void enqueue(long time)
	{
		// Walks back from the end and inserts after all equal times. E.g. [10, 30, 40] plus 20
		// gives [10, 20, 30, 40].
		ListIterator<Long> it = _times.listIterator(_times.size());
		while (it.hasPrevious())
		{
			if (it.previous() <= time)
			{
				// Steps past the element just found so add goes after it; when none is <= time the
				// iterator is at the front.
				it.next();
				break;
			}
		}
		it.add(time);
	}

	/**
	 * Removes and returns the earliest queued time, or INVALID_TIME when none is queued.
	 */
	public long dequeue()
	{
		if (_times.isEmpty()) return INVALID_TIME;
		_lastOutputTime = _times.removeFirst();
		return _lastOutputTime;
	}

	/**
	 * The decoder gave out the picture of this time: it and all earlier queued times are dropped.
	 */
	public void dequeueFrom(long time)
	{
		while (!_times.isEmpty() && _times.getFirst() <= time)
		{
			_times.removeFirst();
		}
		// Set even when time was never queued.
		_lastOutputTime = time;
	}

	public long getLastOutputTime()
	{
		return _lastOutputTime;
	}

	public void reset()
	{
		_times.clear();
		_lastOutputTime = INVALID_TIME;
	}
}
