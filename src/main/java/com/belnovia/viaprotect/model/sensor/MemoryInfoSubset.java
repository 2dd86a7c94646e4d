/*
 * Holds nine Debug.MemoryInfo counters in kB: dalvik, native and other, each with PSS and private
 * and shared dirty sizes. The fields carry no JsonField annotation.
 */
package com.belnovia.viaprotect.model.sensor;

import android.os.Debug;

public class MemoryInfoSubset {

	public int dalvikPss;
	public int dalvikPrivateDirty;
	public int dalvikSharedDirty;

	public int nativePss;
	public int nativePrivateDirty;
	public int nativeSharedDirty;

	public int otherPss;
	public int otherPrivateDirty;
	public int otherSharedDirty;

	/**
	 * Copies each value once, so later changes to mi do not show here. A null mi throws.
	 */
	public MemoryInfoSubset(Debug.MemoryInfo mi) {
		dalvikPss = mi.dalvikPss;
		dalvikPrivateDirty = mi.dalvikPrivateDirty;
		dalvikSharedDirty = mi.dalvikSharedDirty;
		nativePss = mi.nativePss;
		nativePrivateDirty = mi.nativePrivateDirty;
		nativeSharedDirty = mi.nativeSharedDirty;
		otherPss = mi.otherPss;
		otherPrivateDirty = mi.otherPrivateDirty;
		otherSharedDirty = mi.otherSharedDirty;
	}

	/**
	 * Leaves all nine counters at zero.
	 */
	public MemoryInfoSubset() {
		
	}
}
