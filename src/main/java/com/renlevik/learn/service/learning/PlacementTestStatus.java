package com.renlevik.learn.service.learning;

/**
 * Where a journey stands with its placement test. Constants travel by name, so renaming one
 * changes the wire value.
 */
public enum PlacementTestStatus {
	NOT_STARTED,
	IN_PROGRESS,
	COMPLETE
}
