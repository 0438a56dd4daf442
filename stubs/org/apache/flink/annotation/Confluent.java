/*
 * Stand-in: a plain marker annotation for the vendor's own Flink build, which marks classes that
 * exist only in that build. Apache Flink's published jars do not have it.
 */
package org.apache.flink.annotation;

import java.lang.annotation.Documented;

/** Marks a class that belongs to the hosting service's own additions to Flink. */
@Documented
public @interface Confluent {}
