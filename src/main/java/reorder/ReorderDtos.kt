/*
 * Declares the repeat-last-order request type, which has no fields.
 */
package reorder

class RepeatLastOrderRequest
