package com.priravia.object;

import com.j256.ormlite.field.DatabaseField;
import com.priravia.io.RemoteExecutor;

/**
 * The action ordinal is the primary key, so there is one hash row per action.
 */
public class RemoteSyncStatus {
	@DatabaseField(id = true, index = true) 
	private int syncAction;
	@DatabaseField
	private String syncHash;

	/**
	 * Depends on the order of RemoteActions. Reordering or inserting constants remaps stored rows,
	 * and an ordinal out of range throws ArrayIndexOutOfBoundsException.
	 */
	public RemoteExecutor.RemoteActions getSyncEntity() {
		return RemoteExecutor.RemoteActions.values()[this.syncAction];
	}

	public void setSyncAction(RemoteExecutor.RemoteActions syncAction) {
		this.syncAction = syncAction.ordinal();
	}

	public String getSyncHash() {
		return syncHash;
	}

	public void setSyncHash(String dataHash) {
		this.syncHash = dataHash;
	}	
}
