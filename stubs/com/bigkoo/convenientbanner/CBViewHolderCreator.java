// Stand-in for the ConvenientBanner library (com.bigkoo, not served): makes one page holder.
package com.bigkoo.convenientbanner;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
