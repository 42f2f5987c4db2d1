package com.telnedex.lib.xml;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A cursor over the tokens first..last (inclusive) of a token vector. Indices are positions in
 * the whole vector, so a sub-block shares its parent's numbering.
 */
public final class XmlTokenBlock {

    private final Vector mTokens;

    private final int mStart;

    private final int mEnd;

    private int mNext;

    public XmlTokenBlock(final Vector tokens, final int first, final int last) {
        if (tokens == null) {
            throw new IllegalArgumentException();
        }
        mTokens = tokens;
        mStart = first;
        mEnd = last;
        mNext = first;
    }

    private XmlToken tokenAt(final int index) {
        return (XmlToken) mTokens.elementAt(index);
    }

    public int start() {
        return mStart;
    }

    public int end() {
        return mEnd;
    }

    public int nextIndex() {
        return mNext;
    }

    public void setNextIndex(final int index) {
        mNext = index;
    }

    public void moveToStart() {
        mNext = mStart;
    }

    public boolean hasNext() {
        return mNext <= mEnd;
    }

    public XmlToken peekNext() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return tokenAt(mNext);
    }

    public XmlToken next() {
        final XmlToken token = peekNext();
        ++mNext;
        return token;
    }

    /**
     * Index of the end tag matching the start tag at the cursor, or -1 if the block holds none or
     * the end tag names another element. A token other than a start tag, and an empty-element
     * tag, is its own end.
     */
    public int findMatchingEndTag() {
        if (!hasNext()) {
            return -1;
        }

        final XmlToken first = tokenAt(mNext);
        if (first.type() != XmlTokenType.START_TAG || first.emptyElementTag()) {
            return mNext;
        }

        int depth = 0;
        for (int i = mNext; i <= mEnd; ++i) {
            final XmlToken token = tokenAt(i);
            if (token.type() == XmlTokenType.START_TAG && !token.emptyElementTag()) {
                ++depth;
            } else if (token.type() == XmlTokenType.END_TAG && --depth == 0) {
                return (token.tag() == first.tag()) ? i : -1;
            }
        }
        return -1;
    }

    /**
     * Index of the first start tag of the given tag that is not nested in another element,
     * searching from index from to the end of the block, or -1.
     */
    public int findZeroLevelStartTag(final XmlTag tag, final int from) {
        int depth = 0;
        for (int i = from; i <= mEnd; ++i) {
            final XmlToken token = tokenAt(i);
            if (token.type() == XmlTokenType.START_TAG) {
                if (depth == 0 && token.tag() == tag) {
                    return i;
                }
                if (!token.emptyElementTag()) {
                    ++depth;
                }
            } else if (token.type() == XmlTokenType.END_TAG) {
                --depth;
            }
        }
        return -1;
    }

    /** A block over first..last of the same vector, its cursor at first. */
    public XmlTokenBlock subBlock(final int first, final int last) {
        return new XmlTokenBlock(mTokens, first, last);
    }
}
