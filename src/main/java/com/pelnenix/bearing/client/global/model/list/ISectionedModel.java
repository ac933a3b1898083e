package com.pelnenix.bearing.client.global.model.list;

/** A list model whose rows fall into titled sections. */
public interface ISectionedModel {

    String getHeaderStringForPosition(int position);
}
