/*
 * An empty interface that declares no methods at all.
 */
package com.zalvadex.serialcommon;

public interface IPort {
}
