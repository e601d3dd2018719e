/*
 * Stand-in for the data-binding library's ViewDataBinding, written for this project: the base type
 * of a generated binding, which is all the code uses of it.
 */
package android.databinding;

/**
 * Empty here, unlike the library's class, which has getRoot.
 */
public abstract class ViewDataBinding {
}
