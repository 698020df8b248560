/*
 * Passive record of one channel's identifiers, stream PIDs, codec types, audio track arrays and
 * subtitle page ids; it has no methods, so callers fill and read each public field directly.
 */
package com.Evtatro.tvservice;

class ChannelInfo {
	public int ServiceId;
	public int lcn;
	public int b_free_ca;
	public int network_id;

	public int ts_id;
	public int PmtId;
	public int Video_pid;
	public int Audio_pid;

	public int Video_Type;
	public int Audio_Type;
	//audio info

	public int aud_Index;
	public int[] aud_pidArray;
	public int[]	aud_typeArray;
	public String[] aud_langArray;
	//subtitle
	public int sub_pid;

	public int composition_page_id;
	public int ancillary_page_id;
}
