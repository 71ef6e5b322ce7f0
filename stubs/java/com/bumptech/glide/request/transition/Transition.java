// Stand-in for Glide's Transition (com.github.bumptech.glide): results arrive without animation, so
// onResourceReady always receives null here.
package com.bumptech.glide.request.transition;

public interface Transition<R> {}
