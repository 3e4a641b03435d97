/*
 * Callback handed an animation, with its name, once it is ready.
 */
package com.tordetix.core.animate;

public interface IAnimateOwner {
	public void animateReady(String animateName, Object animate);
}
