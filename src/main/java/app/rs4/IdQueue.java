/*
 * FIFO of integer positions held in a Vector, plus an active flag that activate and deactivate
 * set; both always return true.
 */
package app.rs4;

import java.util.Vector;

public class IdQueue 
{
	
	protected   Vector items = new Vector();
	protected   boolean active;

	protected   int queueId;
	
	BlockProvider owner;

	public IdQueue(BlockProvider owner, int queueId) {
		this.owner = owner;
		this.queueId = queueId;
	}

	public void enqueue(int iPos)
	{
		items.add(iPos);
	}
	public boolean deactivate()
	{
		active=false;
		return true;
	}
	
	/**
	 * Returns the oldest item, or -1 when empty, so a stored -1 looks the same as an empty queue.
	 */
	public int dequeue()
	{
		int iResult=-1;
		
		if(items.size()!=0)
			iResult = (Integer)items.remove(0);
			
		return iResult;
	}
	
	public int getQueueId()
	{
		return queueId;
	}
	
	public boolean isActive()
	{
		return active;
	}
	public boolean activate()
	{
		active=true;
		return true;
	}
}
