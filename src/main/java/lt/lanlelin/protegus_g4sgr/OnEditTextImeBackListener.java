package lt.lanlelin.protegus_g4sgr;

/** Told of a back press that PinField saw while the soft keyboard was open. */
public interface OnEditTextImeBackListener {
    void onImeBack(PinField field, String text);
}
