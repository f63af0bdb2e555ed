package com.calratra.xupo_android_app.event;

/**
 * Event posted when a new Xupo has been added.
 */
public class XupoAddedEvent {
}
