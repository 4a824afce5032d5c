/*
 * Wraps the list of contribution items as ISignRequestData. The list starts empty, so
 * getContribution returns a list until setContribution replaces it with the given list.
 */
package com.pridatra.ibus.entity;

import com.pridatra.ibus.interfaces.ISignRequestData;

import java.util.ArrayList;
import java.util.List;

public class ContributionInfo implements ISignRequestData{

	private List<ContributionItem> contribution = new ArrayList<ContributionItem>();

	public ContributionInfo() {
		super();
	}

	public List<ContributionItem> getContribution() {
		return contribution;
	}

	public void setContribution(List<ContributionItem> contribution) {
		this.contribution = contribution;
	}
	
	
}
