/*
 * Evaluation result: a ratio that may be null, a verdict and its reason.
 */
package com.dralaren.shaftreaction.shaft

data class Evaluation(
  val ratio: Double?,
  val verdict: String,
  val reason: String
)
