/*
 * Orders LBMessage objects ascending by the natural order of getCreatedAt(), the only Order value.
 */
package us.calvofen.util;

import java.util.Comparator;

import us.calvofen.model.LBMessage;

public class LBMessageComparator implements Comparator<LBMessage>{
	public static enum Order {
		createdAt
	};
	private Order sortingBy = Order.createdAt;
	@Override
	public int compare(LBMessage p1, LBMessage p2) {
		switch (sortingBy) {
		  // Returns a negative result when p1 was created before p2.
		  case createdAt: return p1.getCreatedAt().compareTo(p2.getCreatedAt());
		  }
		  // practically unreachable code
		  throw new RuntimeException("Practically unreachable code, can't be thrown");
	}
	public void setSortingBy(Order sortingBy){
		this.sortingBy = sortingBy;
	}
}
