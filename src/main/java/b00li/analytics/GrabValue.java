/*
 * Tracks two counts per value, changed and has-value, and mirrors them up the _parent chain. A
 * leaf counts only to 1, while a GrabObject or GrabArray counts every increment. A child tells its
 * parent only when its own count goes from 0 to 1 or from 1 to 0, so through its children a
 * container counts how many of them are set. The reset methods act on leaves only; a container
 * clears when its last child does.
 */
package b00li.analytics;

public class GrabValue {
    protected GrabValue _parent;
    protected int _changedCount = 0;
    protected int _hasValueCount = 0;
    protected boolean _mustHasValue;

    GrabValue(boolean mustHasValue) {
        _mustHasValue = mustHasValue;
    }

    protected void incChanged() {
        // Example: an object with two set leaves holds 2 and has told its parent once; resetting
        // both returns it to 0 and decrements the parent.
        if (this instanceof GrabObject || this instanceof GrabArray || _changedCount == 0) {
            ++_changedCount;
            if (_parent != null && _changedCount == 1) {
                _parent.incChanged();
            }
        }
    }

    protected void decChanged() {
        if (_changedCount == 0) {
            return;
        }
        --_changedCount;

        if (_changedCount == 0 && _parent != null) {
            _parent.decChanged();
        }
    }

    protected void incHasValue() {
        if (this instanceof GrabObject || this instanceof GrabArray || _hasValueCount == 0) {
            ++_hasValueCount;

            if (_parent != null && _hasValueCount == 1) {
                _parent.incHasValue();
            }
        }
    }

    protected void decHasValue() {
        if (_hasValueCount == 0) {
            return;
        }
        --_hasValueCount;

        if (_hasValueCount == 0 && _parent != null) {
            _parent.decHasValue();
        }
    }

    public void resetChanged() {
        if (_changedCount == 0) {
            return;
        }

        if (this instanceof GrabObject || this instanceof GrabArray) {
            return;
        }

        decChanged();
    }

    public void resetValue() {
        if (_hasValueCount == 0) {
            return;
        }

        if (this instanceof GrabObject || this instanceof GrabArray) {
            return;
        }

        decHasValue();
    }

    public boolean getChanged() {
        return _changedCount != 0;
    }

    public boolean getHasValue() {
        return _hasValueCount != 0;
    }

    public boolean getMustHasValue() {
        return _mustHasValue;
    }
}
