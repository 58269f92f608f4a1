-- Script of the furniture items (key "FurnitureItem"): the buttons of their map context menu.

function addQuickmenuButtons(quickmenu, item)
	local company = item:getCompany()
	if not MapScreen():isLevelInProgress() or (company ~= nil and company ~= PlayerCompany()) then
		return
	end
	quickmenu:startButtonGroup(T(item:getFurnitureBase().name))
	if item.canMove then
		quickmenu:addButton("edit", T("POPUP_QUICKMENU_BUTTON_MOVE"), item:generateButtonListener("moveFurniture"))
		quickmenu:addButton("rotate_map", T("POPUP_QUICKMENU_BUTTON_ROTATE"), item:generateButtonListener("rotateFurniture"))
	end
	if item:getFurnitureBase():isWorkchairSomewhere() then
		quickmenu:addButton("staff", T("POPUP_WORKCHAIR_TITLE_LABEL"), item:generateButtonListener("assignWorkchair"))
	end
	if item.canSell then
		quickmenu:addButton("money", T("POPUP_QUICKMENU_BUTTON_SELL", FormatNumber(item:getSalePrice())), item:generateButtonListener("sellFurniture"))
	end
end

function moveFurniture(item)
	MapScreen():startMoveFurniture(item)
end

function rotateFurniture(item)
	MapScreen():rotateFurniture(item)
end

function assignWorkchair(item)
	MapScreen():openWorkchairAssignPopup(item)
end

-- The sale price (half the price, less for worn items) goes back to the company.
function sellFurniture(item)
	local price = item:getSalePrice()
	Furniture():removeFurniture(item)
	PlayerCompany():addMoney(price)
	SoundPlayer("furniture_place")
	MapScreen():generateMoveCostMap()
	MapScreen():generateRendererCache(item.storyNum)
end
