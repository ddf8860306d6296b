/*
 * Lets an audio item get and set its parent id and super category id.
 */
package com.priravia.object;

public interface IsolatedAudio {
	public int getParentId();
	public void setParentId(int parentId);
	public void setSuperCategoryId(int superCategoryId);
	public int getSuperCategoryId();
}
