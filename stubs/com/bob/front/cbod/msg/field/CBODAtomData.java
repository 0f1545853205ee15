/*
 * Stand-in for the bank's CBOD library element type: the common type of the items held by a
 * CBODArray (a CBODStruct or a plain CBODField).
 */
package com.bob.front.cbod.msg.field;

public interface CBODAtomData {
}
