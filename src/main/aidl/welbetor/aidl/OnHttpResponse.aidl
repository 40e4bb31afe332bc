package welbetor.aidl;

interface OnHttpResponse {
	void onData(boolean begin, boolean end, in byte[] data);
}
