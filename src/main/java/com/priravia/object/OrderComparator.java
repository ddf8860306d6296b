package com.priravia.object;

import java.util.Comparator;

public class OrderComparator implements Comparator<OrderComparable> {
	public interface OrderType {
		public static final int ASC = 1;
		public static final int DESC = -1;
	}
	private int orderType;
	public OrderComparator(int orderType) {
		this.orderType = orderType;
	}
    @Override
    public int compare(final OrderComparable obj1, final OrderComparable obj2) {
        final Integer i1 = obj1.getOrder();
        final Integer i2 = obj2.getOrder();

        // Multiplying by orderType flips the sign for DESC. E.g. orders 2 and 5 give -1 for ASC
        // and 1 for DESC.
        return i1.compareTo(i2) * orderType;
    }
}
