/*
 * Creates fresh T instances, one per JSON row in BaseCollection.setDataFromJSON.
 */
package delicacy.common;

public abstract interface BaseFactory<T extends GenericBase> {

    //
    // 所定のTを作って渡す機能をもつ
    //
    public T make();
}
