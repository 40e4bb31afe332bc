package welbetor.aidl;

interface OnFileListChangedListener {
	void onChanged(String filesDescriptionJSON);
}
