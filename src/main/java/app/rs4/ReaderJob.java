/*
 * Job record with an id, an active flag set by startJob and endJob, and a FIFO of pending integer
 * ids. The flag starts false.
 */
package app.rs4;

import java.util.Vector;

public class ReaderJob
{
	protected 	int jobId;
	protected 	Vector pendingItems = new Vector();

	protected 	boolean jobActive;
	public ReaderJob(int jobId) 
	{
		this.jobId = jobId;
	}

	public void endJob()
	{
        BasicChip.logger.log("Job.endJob!!!!!!!!!\n");

		jobActive = false;
	}

	public void addPending(int iPos)
	{
		pendingItems.add(iPos);
	}
	
	public int getJobId()
	{
		return jobId;
	}
	
	public void removePending(int id)
	{	
		// The Integer cast selects Vector.remove(Object), which removes the first matching value
		// rather than the element at index id.
		pendingItems.remove((Integer)id);
	}
	
	/**
	 * Removes and returns the oldest id, or -1 when none remain.
	 */
	public int takePending()
	{
		int iResult=-1;
		
		if(pendingItems.size()!=0)
			iResult = (Integer)pendingItems.remove(0);
			
		return iResult;
	}
	
	public boolean isJobActive()
	{
        BasicChip.logger.logFormat("Job.isJobActive %b\n", jobActive);
        return jobActive;
	}
	
	public void startJob()
	{
        BasicChip.logger.log("Job.startJob!!!!!!!!\n");

		jobActive = true;
	}
}
