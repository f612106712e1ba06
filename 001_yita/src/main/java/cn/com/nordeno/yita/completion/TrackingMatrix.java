package cn.com.nordeno.yita.completion;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * A TrackingMatrix instance is used by the YitaController to track the
 * progress for a workflow execution.
 *
 * It is essentially a 3D array. The pseudo coordinates of an element is
 * (row, column, data). Its a pseudo coordinates because the coordinates of
 * an element may change when rows or columns are added and removed, but the
 * relative order retains the same.
 */
@InterfaceAudience.Private
public interface TrackingMatrix
{
    /**
     * Determines if the element at pseudo coordinates (row, column, data)
     * exists on the matrix.
     *
     * @param row the pseudo coordinate for the rows.
     * @param column the pseudo coordinate for the columns.
     * @param data the pseudo coordinate for the data.
     *
     * @return true if the element exists, false otherwise.
     */
    public boolean contains(int row, int column, int data);

    /**
     * Retrieves the element at form[row][column][data] and casts
     * it as a particular type determined by clazz.
     *
     * @param clazz the class used to cast the element.
     * @param row the row to specify the index of the element.
     * @param column the column to specify the index of the element.
     * @param data the data to specify the index of the element.
     *
     * @return element form[row][column][data] cast as a clazz instance.
     *         is the element does not exist, returns null.
     */
    public <T> T get(Class<T> clazz, int row, int column, int data);

    /**
     * Sets the element form[row][column][data] with the
     * provided value.
     *
     * @param value the value to be stored in the matrix.
     * @param row the row to specify the index of the element.
     * @param column the column to specify the index of the element.
     * @param data the data to specify the index of the element.
     */
    public <T> void set(T value, int row, int column, int data);

    /**
     * Interates through every element in the matrix and performs the provided
     * action on each element.
     *
     * @param action the Predicate to perform on each element.
     */
    public void forEach(Predicate action) throws Exception;


    /**
     * Action to be performed for each element in the TrackingMatrix.
     *
     * Predicate instances are designed to be nested so that a matrix
     * can be used in a recursive dependency manner.
     */
    public interface Predicate
    {
        /**
         * Performs the action. The type and requirements of value depend on
         * the context from which the Predicate is specified. For the lowest
         * level Predicate, value will be identical to the element at
         * matrix[rowCord][columnCord][dataCord]. Every Predicate above the
         * lowest, the value object will be a TrackingMatrix instance.
         *
         * @param value the value for the object being evaluated. This must be
         *              cast appropriately with respect to the Predicate context.
         * @param rowCord the coordinate of the element at the TrackingMatrix
         *                level of value.
         * @param colCord the coordinate of the element at the TrackingMatrix
         *                level of value.
         * @param dataCord the coordinate of the element at the TrackingMatrix
         *                 level of value.
         */
        public Object evaluate(Object value, int rowCord, int colCord, int dataCord) throws Exception;
    }
}
